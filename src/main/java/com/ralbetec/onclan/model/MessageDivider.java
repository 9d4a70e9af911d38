/*
 * Declares an empty type whose only content is its class identity.
 */
package com.ralbetec.onclan.model;

public class MessageDivider {

}
