/*
 * Pooled command messages for CameraManager2: obtain reuses a message from the shared pool, or
 * makes one when none is available, and recycle clears command and data before releasing it, so a
 * message must not be used after recycle.
 */
package unnamed;

class CameraMessage
{
    private static Pools.SynchronizedPool<CameraMessage> pool = new Pools.SynchronizedPool<CameraMessage>(20);
    public Object data;
    int command;

    private CameraMessage() {

    }

    public void recycle() {
        this.command = -1;
        this.data = null;
        CameraMessage.pool.release(this);
    }

    static CameraMessage obtain(int command) {
        return obtain(command,null);
    }

    static CameraMessage obtain(int command, Object data) {
        CameraMessage cameraStateMachineMsg =  CameraMessage.pool.acquire();
        if (cameraStateMachineMsg == null) {
            cameraStateMachineMsg = new CameraMessage();
        }
        cameraStateMachineMsg.command = command;
        cameraStateMachineMsg.data = data;
        return cameraStateMachineMsg;
    }
}
