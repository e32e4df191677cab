/*
 * Sets an empty or missing operation description by splicing text at positions taken from
 * SnakeYAML node marks, so the rest of the document keeps its exact formatting. `prepare` parses
 * the text twice: SnakeYAML's node tree gives positions, and the Swagger YAML mapper gives the
 * expected content. The returned function builds the edited text, puts the new description into
 * that expected tree, and re-parses the result. It returns the result only when the two trees are
 * equal.
 */
package com.altatix.apidoc

import com.altatix.client.Json
import com.fasterxml.jackson.databind.node.ObjectNode

import java.io.StringReader

import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.error.YAMLException
import org.yaml.snakeyaml.nodes.MappingNode
import org.yaml.snakeyaml.nodes.Node
import org.yaml.snakeyaml.nodes.ScalarNode

/** Sets one operation's description in a JSON or YAML document without rewriting unrelated content. */
object OperationDescriptionEdit {
    fun prepare(text: String, method: String, path: String): (String) -> String {
        val tree = try {
            Yaml().compose(StringReader(text))
        } catch (_: YAMLException) {
            throw ApiDocException(422, "The API document could not be parsed. Check its JSON or YAML syntax.")
        }
        // Walks paths, then the path, then the method. A missing key or a non-mapping node at any
        // level gives null, which leads to the 422.
        val operation = (findMember(findMember(findMember(tree, "paths"), path), method) as? MappingNode)
            ?: throw ApiDocException(422, "The selected operation was not found in the document.")
        val previous = findMember(operation, "description")
        val mapper = io.swagger.v3.core.util.Yaml.mapper()
        val expected = mapper.readTree(text)
        val op = expected.path("paths").path(path).path(method) as? ObjectNode
            ?: throw ApiDocException(422, "The operation must be an object.")
        // An existing description that is blank, such as `description: ""`, passes this check. In
        // that case `previous` is set and its value is replaced.
        if (op.path("description").asText("").isNotBlank())
            throw ApiDocException(409, "This operation already has a description.")

        val flow = operation.flowStyle == DumperOptions.FlowStyle.FLOW
        // The splice point is the existing description value when there is one. Otherwise it is
        // the opening brace of a flow mapping, or the first key of a block mapping.
        val mark = previous?.startMark ?: if (flow) operation.startMark else operation.value.first().keyNode.startMark
        // Mark indexes count code points, so they are converted to char offsets. The +1 steps past
        // the `{` of a flow mapping.
        val start = text.offsetByCodePoints(0, mark.index) + if (previous == null && flow) 1 else 0
        val end = previous?.let { text.offsetByCodePoints(0, it.endMark.index) } ?: start
        return { description ->
            val quoted = Json.write(description)
            val insertion = when {
                // The existing value is replaced by the JSON-quoted string, which YAML also reads
                // as a double-quoted scalar. A trailing newline inside the replaced range is put
                // back.
                previous != null -> " $quoted" + if (end > start && text[end - 1] == '\n') "\n" else ""
                // In a flow mapping the pair is inserted as the first member, followed by ", "
                // unless the mapping is empty.
                flow -> "\"description\": $quoted" + if (operation.value.isEmpty()) "" else ", "
                else -> "description: $quoted\n${" ".repeat(mark.column)}"
            }
            val result = text.replaceRange(start, end, insertion)
            op.put("description", description)
            // Any difference from the expected tree, including a parse failure, rejects the edit
            // rather than returning an altered document.
            if (runCatching { mapper.readTree(result) }.getOrNull() != expected)
                throw ApiDocException(422, "Could not update just this description while preserving the document.")
            result
        }
    }

    private fun findMember(node: Node?, name: String): Node? {
        val map = node as? MappingNode ?: return null
        // The anchor check runs on every mapping visited along the lookup path, not only the
        // operation.
        if (map.anchor != null)
            throw ApiDocException(422, "This operation uses a shared YAML anchor. Edit its description in the file.")
        return map.value.singleOrNull { (it.keyNode as? ScalarNode)?.value == name }?.valueNode
    }
}
