/* Stand-in for the CCS DVT framework's record format: the names of a record's fields. */
package com.ti.dvt.datamodel.core;

import java.util.Arrays;
import java.util.List;

public interface IChannelDescriptor {

	int fieldCount();

	String fieldName(int i);

	int findField(String name) throws NoSuchFieldException;

	/** The plain format: a list of field names. */
	class Fields implements IChannelDescriptor {

		private final List<String> names;

		public Fields(String... names) {
			this.names = Arrays.asList(names);
		}

		public int fieldCount() {
			return names.size();
		}

		public String fieldName(int i) {
			return names.get(i);
		}

		public int findField(String name) throws NoSuchFieldException {
			int i = names.indexOf(name);
			if (i < 0)
				throw new NoSuchFieldException(name);
			return i;
		}
	}
}
