/*
 * Holds a key and an untyped value, with no behaviour of its own.
 */
package com.rd.grcf.connect.param;

class NetVALUE {

    String key = null;
    Object value = null;

    NetVALUE(String key, Object value) {
        this.key = key;
        this.value = value;
    }


}
