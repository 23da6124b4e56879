// Stand-in for the media player's codec adapter factory.
package codec

import android.content.Context

class CodecAdapterFactory(context: Context)
