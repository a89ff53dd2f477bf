/* Part of the billing stand-in (see BillingProcessor): the details of a purchase, of which nothing is read. */
package com.anjlab.android.iab.v3;

/**
 * Empty here, unlike the library's purchase details.
 */
public class TransactionDetails {
}
