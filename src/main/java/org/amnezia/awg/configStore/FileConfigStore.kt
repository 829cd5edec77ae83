/*
 * Stores each tunnel config as a text file in the app's files directory. create refuses a name
 * that is already taken and then saves. save writes the full text to a temporary file and renames
 * it over <name>.conf, and load parses the file back through Config.parse.
 */
package org.amnezia.awg.configStore

import android.content.Context
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import org.amnezia.awg.config.BadConfigException
import org.amnezia.awg.config.Config

/** Keeps each tunnel's config as <name>.conf in filesDir. */
class FileConfigStore(private val context: Context) {

    /**
     * Files ending in ".conf.tmp" do not end in ".conf", so a leftover temporary file adds no
     * tunnel to the list.
     */
    fun enumerate(): Set<String> =
        context.fileList().filter { it.endsWith(".conf") }.map { it.removeSuffix(".conf") }.toSet()

    @Throws(IOException::class)
    fun create(name: String, config: Config): Config {
        val file = fileFor(name)
        if (file.exists()) throw IOException("Configuration file ${file.name} already exists")
        return save(name, config)
    }

    @Throws(IOException::class, BadConfigException::class)
    fun load(name: String): Config {
        val file = fileFor(name)
        if (!file.isFile) throw FileNotFoundException("Configuration file ${file.name} not found")
        return file.inputStream().use { Config.parse(it) }
    }

    @Throws(IOException::class)
    fun save(name: String, config: Config): Config {
        val file = fileFor(name)
        // The text goes to "<name>.conf.tmp" first; if that write fails, the rename is never
        // reached and the existing .conf stays as it was.
        val temporary = File(file.path + ".tmp")
        temporary.writeText(config.toAwgQuickString())
        if (!temporary.renameTo(file)) throw IOException("Configuration file ${file.name} could not be written")
        return config
    }

    private fun fileFor(name: String) = File(context.filesDir, "$name.conf")
}
