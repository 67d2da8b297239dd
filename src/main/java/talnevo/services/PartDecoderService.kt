package talnevo.services

import javax.servlet.http.Part

object PartDecoderService {
    /** The part's content as UTF-8 text. */
    fun toString(part: Part) = part.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
}
