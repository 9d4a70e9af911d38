package com.ralbetec.onclan.model;

/**
 * Declares no members of its own; it differs from Post only by its type.
 */
public class EventPost extends Post {

}
