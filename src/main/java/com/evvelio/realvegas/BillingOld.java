/*
 * Declares an empty class with no fields or methods.
 */
package com.evvelio.realvegas;

public class BillingOld {
}
