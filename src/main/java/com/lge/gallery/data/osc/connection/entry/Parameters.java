package com.lge.gallery.data.osc.connection.entry;

/**
 * Base of the parameter objects of the OSC commands. The subclass's fields are serialized by
 * their names, underscores included, into the "parameters" object of a command request.
 */
public abstract class Parameters {
}
