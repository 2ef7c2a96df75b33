/*
 * An empty Serializable type with no fields or methods.
 */
package com.valtalor.model;

import java.io.Serializable;

public class DeliveryArea implements Serializable {

}
