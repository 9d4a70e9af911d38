/*
 * A PhotoPost subtype with no fields or methods of its own; only its class sets it apart from
 * PhotoPost.
 */
package com.ralbetec.onclan.model;

public class ChangedCoverPost extends PhotoPost {

}
