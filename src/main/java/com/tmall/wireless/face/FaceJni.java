package com.tmall.wireless.face;

public class FaceJni {
    public static volatile  FaceJni instance;
    private long nativeHandle;

    synchronized public static FaceJni initInstance(final String pFDModelPathName, final String pLDModelNormalPathName,
                                  final String pLDModelYawPathName, final String pLDClassifierPathName){
        if(instance != null){
            return instance;
        }
        instance = new FaceJni();
        boolean ret = instance.initModule( pFDModelPathName, pLDModelNormalPathName,pLDModelYawPathName, pLDClassifierPathName );
        if( !ret ){
            instance = null;
        }
        return instance;
    }
    synchronized public static void releaseInstance(){
        if(instance != null) {
            instance.deInitModule();
        }
        instance = null;
    }

    private FaceJni(){}
    /**
     * 检测人脸及关键点
     * @param width 当前图像数据的宽度
     * @param height  当前图像数据的高度
     * @param direction 相机旋转方向
     * @param front 当前输入图像数据的摄像头朝向， true 为前置， false 为后置
     * @param data     图像数据
     * @param faceRects 输出人脸矩形框数据
     * @param marks 输出人脸关键点数据
     * @param viewWidth 用于显示输入图像数据的view的宽度
     * @param viewHeight 用于显示输入图像数据的view的高度
     */
    public int detectFaceAndLandmark(int width, int height, int direction, boolean front, byte[] data, int[] faceRects,
                                     float[] marks, int viewWidth, int viewHeight){
        return nDetectFaceAndLandmark(nativeHandle,width, height, direction, front, data, faceRects, marks, viewWidth, viewHeight);
    }
    /**
     * 检测图像中的人脸及关键点
     * @param data  图像数据
     * @param dataSize  图像数据长度
     * @param faceRects 输出人脸矩形框数据
     * @param marks 输出人脸关键点数据
     * @param viewWidth 用于显示输入图像数据的view的宽度
     * @param viewHeight 用于显示输入图像数据的view的高度
     */
    public int detectImageFaceAndLandmark(byte[] data, int dataSize, int[] faceRects, float[] marks, int viewWidth, int viewHeight) {
        return nDetectImgFaceAndLandmark(nativeHandle, data, dataSize, faceRects, marks, viewWidth, viewHeight);
    }

    /**
     * 获取支持检测的最大人脸数
     * @return 支持检测的最大人脸数
     */
    public int getSupportMaxFaceNum(){
        return nGetSupportMaxFaceNum(nativeHandle);
    }
    /**
     * 获取支持检测的人脸关键点数
     * @return 支持检测的人脸关键点数
     */
    public int getSupportMaxFeatureNum(){
        return nGetSupportMaxFeatureNum(nativeHandle);
    }

    /**
     * JNI初始化
     * @param pFDModelPathName 人脸检测模型
     * @param pLDModelNormalPathName 关键点检测-针对正脸模型
     * @param pLDModelYawPathName 关键点检测-针对侧脸模型
     * @param pLDClassifierPathName 判断是否是正脸的模型
     * @return 是否初始化成功
     */
    private boolean initModule(String pFDModelPathName, String pLDModelNormalPathName,
                               String pLDModelYawPathName, String pLDClassifierPathName){
        nativeHandle = nInitFaceModule( pFDModelPathName, pLDModelNormalPathName,pLDModelYawPathName, pLDClassifierPathName);
        return (nativeHandle != 0);
    }

    /**
     * JNI的DeInit
     */
    private void deInitModule(){
        nDeInitFaceModule(nativeHandle);
        nativeHandle = 0;
    }

    private native long nInitFaceModule(String pFDModelPathName, String pLDModelNormalPathName,
                               String pLDModelYawPathName, String pLDClassifierPathName);
    private native void nDeInitFaceModule(long nativeHandle);
    private native int nDetectFaceAndLandmark(long nativeHandle,int nW, int nH, int nQ, boolean front, byte[] yuv, int[] pFaceRect,
                                      float[] pFaceLandmark, int viewWidth, int viewHeight);
    private native int nDetectImgFaceAndLandmark(long nativeHandle,byte[] byteArray, int nLength, int[] pFaceRect,
                                                 float[] pFaceLandmark, int viewWidth, int viewHeight);
    private native int nGetSupportMaxFaceNum(long nativeHandle);
    private native int nGetSupportMaxFeatureNum(long nativeHandle);
}
