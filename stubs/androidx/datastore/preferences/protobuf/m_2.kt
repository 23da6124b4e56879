// Stand-in for the data store's protobuf error that marks a DASH manifest as fatally stale.
package androidx.datastore.preferences.protobuf

import java.io.IOException

class m_2 : IOException()
