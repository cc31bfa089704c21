/* Stand-in for the CCS DVT framework's view connection: which buffer a view shows. */
package com.ti.dvt.ui.views;

public interface IConnection {

	String getSourceName();
}
