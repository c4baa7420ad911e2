/*
 * Replaces a file's contents with a byte array, closing the stream afterwards.
 */
package app.files

import java.io.File
import java.io.FileOutputStream

fun File.writeBytes(array: ByteArray){
    FileOutputStream(this).use { it.write(array) }
}
