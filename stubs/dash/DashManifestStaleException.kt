// Stand-in for the media player's error that marks a DASH manifest as fatally stale.
package dash

import java.io.IOException

class DashManifestStaleException : IOException()
