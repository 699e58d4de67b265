package com.valtator.util.uds;

/**
 * Only its type is used: HttpParameterDecoder.putParameter stores a parameter only when the
 * object passed is an instance of this class.
 */
public class NexacroDataSetHandler {
}
