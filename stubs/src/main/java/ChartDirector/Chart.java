/*
 * Plain stand-in for ChartDirector's Chart (a commercial chart renderer that no registry
 * serves): the licence code is accepted and has no effect. Only the members the project calls.
 */
package ChartDirector;

public class Chart {

	public static void setLicenseCode(String licenseCode) {
	}
}
