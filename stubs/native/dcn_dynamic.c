/* Stand-in for the SDK's downloadable dynamic library (libdcn_dynamic.so): it only reports its version.
 * The server stand-in reads the same version by scanning this file's bytes for "DCN_DYNAMIC_VERSION=". */

static const char marker[] = "DCN_DYNAMIC_VERSION=1.0.1";

const char *dcn_dynamic_version(void) { return marker + 20; }
