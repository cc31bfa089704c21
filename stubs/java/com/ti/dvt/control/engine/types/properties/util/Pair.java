/* Stand-in for the CCS DVT framework's pair of values, usable as a map key. */
package com.ti.dvt.control.engine.types.properties.util;

import java.util.Objects;

public class Pair<A, B> {

	private final A first;
	private final B second;

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public boolean equals(Object o) {
		return o instanceof Pair && Objects.equals(first, ((Pair<?, ?>) o).first) && Objects.equals(second, ((Pair<?, ?>) o).second);
	}

	public int hashCode() {
		return Objects.hash(first, second);
	}
}
