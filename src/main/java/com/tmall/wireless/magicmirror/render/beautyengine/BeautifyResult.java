/*
 * Serializable wrapper around one byte array, the return type of two native beautify methods;
 * toString prints every byte.
 */
package com.tmall.wireless.magicmirror.render.beautyengine;

import java.io.Serializable;
import java.util.Arrays;

public class BeautifyResult  implements Serializable {
	private static final long serialVersionUID = 1L;
	public byte[] bytes;
	public BeautifyResult(byte[] stream){
		bytes = stream;
	}

	@Override
	public String toString() {
		return "BeautifyResult [bytes=" + Arrays.toString(bytes) + "]";
	}
}
