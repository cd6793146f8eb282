/*
 * Declares an empty type with no fields, constructors or methods.
 */
package com.pg.element;

public class PciAuthorizationTokenElement {
}
