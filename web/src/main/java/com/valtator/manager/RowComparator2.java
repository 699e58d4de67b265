/*
 * Orders two rows, given as lists, by their first sortKeyCount entries in turn, and moves to the
 * next entry only on a tie. Each entry has a direction and an optional custom order of strings
 * that takes precedence over natural comparison. A null direction makes the pair compare as equal.
 */
package com.valtator.manager;

import java.util.Comparator;
import java.util.List;

public final class RowComparator2 implements Comparator {
	private int sortKeyCount;
	private List<Boolean> ascending;
	private List<List<String>> customOrders;

	public RowComparator2(int sk, List<Boolean> ascending,
			List<List<String>> customOrders) {
		sortKeyCount = sk;
		this.ascending = ascending;
		this.customOrders = customOrders;
	}

	public final int compare(Object obj1, Object obj2) {
		List row1 = (List) obj1;
		List row2 = (List) obj2;
		int c = 0;
		Boolean asc;
		List<String> values;
		Object a, b;
		boolean noCustom = false;
		int pos1;
		int pos2;
		int oSize;
		
		for (int s = 0; s < sortKeyCount; s++) {
			noCustom = true;
			asc = ascending.get(s);
			values = customOrders.get(s);
			a = row1.get(s);
			b = row2.get(s);

			// When exactly one value is null, ascending puts the null first and descending puts it
			// last.
			if (a == null || b == null) {
				if ((a == null && b == null) || asc == null)
					c = 0;
				else if (asc) {
					if (a != null)
						c = 1;
					else
						c = -1;
				} else {
					if (a == null)
						c = 1;
					else
						c = -1;
				}

			} else {
				// Example: with the custom order [high, mid, low], comparing mid against high
				// gives positions 1 and 0, so c is 1 before any descending flip.
				if (values != null && !values.isEmpty()) {
					noCustom = false;
					pos1 = values.indexOf(a.toString());
					pos2 = values.indexOf(b.toString());
					oSize = -1;
					c = 0;
					if (pos1 == -1 && pos2 == -1)
						noCustom = true;
					else if (pos1 != -1 && pos2 != -1) {
						if (pos1 < pos2)
							c = -1;
						else if (pos1 > pos2)
							c = 1;

						if (c == 0 && s < sortKeyCount - 1)
							continue;
						
						if (asc != null && !asc) {
							if (c == -1)
								c = 1;
							else if (c == 1)
								c = -1;
						}

						return c;
					} else {
						// Here exactly one value is listed. An empty first entry sends listed
						// values after unlisted ones, and an empty last entry sends them before;
						// descending flips either result.
						oSize = values.size();
						if (values.get(0).equals("")) {
							if (pos1 != -1)
								c = 1;
							else
								c = -1;

							if (asc != null && !asc) {
								if (c == -1)
									c = 1;
								else
									c = -1;
							}
							return c;
						} else if (values.get(oSize - 1).equals("")) {
							// 到最后
							if (pos1 != -1)
								c = -1;
							else
								c = 1;

							if (asc != null && !asc) {
								if (c == -1)
									c = 1;
								else
									c = -1;
							}
							return c;
						} else {
							// the value missing from the custom order is compared as its last entry
							Object trg = null;

							if (a instanceof String) {
								trg = values.get(oSize - 1);
							} else if (a instanceof Integer) {
								trg = Integer.parseInt(values.get(oSize - 1));
							} else if (a instanceof Long) {
								trg = Long.parseLong(values.get(oSize - 1));
							} else if (a instanceof Double) {
								trg = Double.parseDouble(values.get(oSize - 1));
							} else if (a instanceof Float) {
								trg = Float.parseFloat(values.get(oSize - 1));
							} else {
								trg = values.get(oSize - 1).toString();
							}

							if (pos1 != -1) {
								a = trg;
							} else {
								b = trg;
							}

							noCustom = true;
						}
					}
				}

				if (noCustom) {

					// Strings and boxed numbers of the same type compare by their natural order,
					// and other types compare by their string forms. If a is a String or boxed
					// number and b is a different type, the cast throws ClassCastException.
					if (asc != null) {
						if (a instanceof String) {
							if (asc)
								c = ((String) a).compareTo((String) b);
							else
								c = ((String) b).compareTo((String) a);
						} else if (a instanceof Integer) {
							if (asc)
								c = ((Integer) a).compareTo((Integer) b);
							else
								c = ((Integer) b).compareTo((Integer) a);
						} else if (a instanceof Long) {
							if (asc)
								c = ((Long) a).compareTo((Long) b);
							else
								c = ((Long) b).compareTo((Long) a);
						} else if (a instanceof Double) {
							if (asc)
								c = ((Double) a).compareTo((Double) b);
							else
								c = ((Double) b).compareTo((Double) a);
						} else if (a instanceof Float) {
							if (asc)
								c = ((Float) a).compareTo((Float) b);
							else
								c = ((Float) b).compareTo((Float) a);
						} else {
							if (asc)
								c = a.toString().compareTo(b.toString());
							else
								c = b.toString().compareTo(a.toString());
						}
					}

					if (c == 0 && s < sortKeyCount - 1)
						continue;
					else
						break;
				} else {
					continue;
				}
			}

			// Comparisons involving a null value end here: a tie moves on to the next key, and any
			// other result ends the loop.
			if (c == 0 && s < sortKeyCount - 1)
				continue;
			else
				break;
		}

		return c;
	}
}
