/*
 * Removes the queue-ID field from the children of a JSON document and serializes the result; on a
 * parse failure, the input text is returned unchanged.
 */
package com.welmeren.winthor2c.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.welmeren.winthor2c.Constant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonUtil {
	static final Logger log = LoggerFactory.getLogger(JsonUtil.class);

	public static String prepareJSONDocument(String json) {
		ObjectMapper mapper = new ObjectMapper();

		String newJson = null;

		try {
			JsonNode rootNode = mapper.readTree(json);

			// Only the root's direct children (such as array elements) are visited, so the field
			// is removed at that level but left on the root and on deeper nodes.
			rootNode.forEach(node -> {
				if (node.has(Constant.QUEUEIDCOLUMNNAME)) {
					((ObjectNode) node).remove(Constant.QUEUEIDCOLUMNNAME);
				}
			});

			newJson = rootNode.toString();

		} catch (JsonProcessingException e) {

			log.error("Falha no processamento de remover ID's da fila - Mensagem de erro:", e);
			newJson = json;
		}

		return newJson;
	}
}
