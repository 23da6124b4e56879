// Stand-in for the network stack's upload data provider that hands out a file channel.
package org.chromium.net

import java.io.IOException
import java.nio.channels.FileChannel

interface FileChannelProvider {
    @Throws(IOException::class)
    fun getChannel(): FileChannel
}
