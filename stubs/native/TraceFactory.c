/*
 * Stand-in for the XDS560 trace library's libTraceFactory.so. Its decoder is the Java stand-in
 * com.ti.dvt.xds560trace.JTRACE; this library only marks the emulation folder as holding it.
 */
const char TraceFactoryStandIn[] = "TraceFactory stand-in";
