/*
 * Declares an empty class with no fields or methods.
 */
package com.seltenix.pimento.model;

public class RootsModel {
}
