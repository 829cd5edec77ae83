/*
 * Parses each resource folder's strings.xml with the JDK DOM parser into a map from string name to
 * that string's sorted format placeholders. It then checks that every listed language folder has
 * exactly the default folder's names and, for each name, the same placeholders.
 */
package org.amnezia.awg

import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import org.junit.Assert.assertEquals
import org.junit.Test

/** Every language the picker offers holds every default string with the same format arguments. */
class TranslationsTest {
    private val languages = listOf("ru", "de", "fa", "fr", "tr", "zh")
    /**
     * Matches printf-style placeholders such as %s, %1$d or %.2f; the positional index, flags,
     * width and precision are optional, and a single letter ends each match.
     */
    private val argument = Regex("%(\\d+\\$)?[-#+ 0,(]*\\d*(\\.\\d+)?[a-zA-Z]")

    private fun strings(folder: String): Map<String, List<String>> {
        val document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(File("src/main/res/$folder/strings.xml"))
        val nodes = document.documentElement.childNodes
        // Only the first line of a plurals element's trimmed text is scanned for placeholders.
        // Sorting lets reordered placeholders, such as %2$s before %1$d, still compare equal.
        return (0 until nodes.length).map { nodes.item(it) }.filter { it.nodeName in setOf("string", "plurals") }
            .associate { node ->
                node.attributes.getNamedItem("name").nodeValue to
                    argument.findAll(if (node.nodeName == "plurals") node.textContent.trim().lines().first() else node.textContent)
                        .map { it.value }.sorted().toList()
            }
    }

    @Test
    fun everyLanguageHasEveryStringWithItsFormatArguments() {
        val default = strings("values")
        for (language in languages) {
            val translated = strings("values-$language")
            assertEquals("names in values-$language", default.keys, translated.keys)
            for ((name, arguments) in default) {
                assertEquals("arguments of $name in values-$language", arguments, translated[name])
            }
        }
    }
}
