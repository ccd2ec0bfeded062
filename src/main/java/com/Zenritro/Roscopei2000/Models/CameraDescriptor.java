/*
 * Serializable, so SelectCameraHelper can pass a list of them to SelectCameraActivity as an Intent
 * extra.
 */
package com.Zenritro.Roscopei2000.Models;

import java.io.Serializable;

/**
 * A camera that the selection offers: its shown name and its IP address.
 */
public class CameraDescriptor implements Serializable {
    public String name;
    public String address;
}
