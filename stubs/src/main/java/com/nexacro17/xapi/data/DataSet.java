/*
 * Stand-in for the Nexacro 17 X-API data set class (com.nexacro17.xapi, not served by any
 * registry). The project only probes for it with Class.forName, in the context listener that
 * then schedules the Nexacro data-folder cleanup; no member is called, so it has none.
 */
package com.nexacro17.xapi.data;

public class DataSet {
}
