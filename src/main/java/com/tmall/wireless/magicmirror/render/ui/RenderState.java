/*
 * Render modes that each act as a listener for the fragment's render events. STATIC and DYNAMIC
 * have identical code: start stores the fragment and starts the preview if a camera exists.
 * onEvent forwards each render event's frame to the fragment, and end resets CameraManager and
 * drops the fragment. onEvent relies on the fragment set by start, so it is only valid between
 * start and end.
 */
package com.tmall.wireless.magicmirror.render.ui;

import android.hardware.Camera;

import java.nio.ByteBuffer;

import unnamed.CameraManager;
import unnamed.RenderEventListener;

public enum RenderState implements RenderEventListener {

    STATIC {

        private ShaderFragment fragment;

        // params must be, in order: width, height, the input frame bytes, the output bytes, the
        // luma buffer and the chroma buffer. Other categories are ignored.
        @Override
        public void onEvent(int category, Object... params) {
            if (ShaderFragment.EVENT_KEY_RENDER == category) {
                final int width = (Integer) params[0];
                final int height = (Integer) params[1];
                final byte[] first = (byte[]) params[2];
                final byte[] second = (byte[]) params[3];
                final ByteBuffer luma = (ByteBuffer) params[4];
                final ByteBuffer chroma = (ByteBuffer) params[5];
                fragment.realCosmeticByVideo(width, height, first, second, luma,
                        chroma);
            }
        }

        // The preview is only started when CameraManager already holds an open camera; otherwise
        // nothing happens beyond storing the fragment.
        @Override
        void start(ShaderFragment fragment) {
            this.fragment = fragment;
            final Camera camera = CameraManager.getInstance().camera;
            if (null != camera) {
                camera.startPreview();
            }
        }

        // Clearing the field matters because an enum constant lives for the whole process and
        // would otherwise keep the fragment alive.
        @Override
        void end() {
            CameraManager.getInstance().reset();
            fragment = null;
        }

    },

    DYNAMIC {

        private ShaderFragment fragment;

        @Override
        public void onEvent(int category, Object... params) {
            if (ShaderFragment.EVENT_KEY_RENDER == category) {
                final int width = (Integer) params[0];
                final int height = (Integer) params[1];
                final byte[] first = (byte[]) params[2];
                final byte[] second = (byte[]) params[3];
                final ByteBuffer luma = (ByteBuffer) params[4];
                final ByteBuffer chroma = (ByteBuffer) params[5];
                fragment.realCosmeticByVideo(width, height, first, second, luma,
                        chroma);
            }
        }

        @Override
        void start(ShaderFragment fragment) {
            this.fragment = fragment;
            final Camera camera = CameraManager.getInstance().camera;
            if (null != camera) {
                camera.startPreview();
            }
        }

        @Override
        void end() {
            CameraManager.getInstance().reset();
            fragment = null;
        }

    };

    /**
     * Called by ShaderFragment when its view is created and by changeState after the previous
     * mode's end.
     */
    abstract void start(ShaderFragment fragment);

    abstract void end();
}
