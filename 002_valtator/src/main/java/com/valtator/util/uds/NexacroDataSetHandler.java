package com.valtator.util.uds;

/**
 * Reads a Nexacro data set into report parameters; HttpParameterDecoder.putParameter
 * takes parameters only from this handler.
 */
public class NexacroDataSetHandler {
}
