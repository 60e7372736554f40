/*
 * Algorithm file descriptor, with the same URL, path and version fields as any
 * MagicMirrorFileData.
 */
package com.tmall.wireless.magicmirror.data.file;

public class AlgorithmsFileData extends MagicMirrorFileData {
    private static final long serialVersionUID = -3483032706844117190L;
}
