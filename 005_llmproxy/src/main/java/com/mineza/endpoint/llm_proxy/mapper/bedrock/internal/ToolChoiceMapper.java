package com.mineza.endpoint.llm_proxy.mapper.bedrock.internal;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mineza.endpoint.llm_proxy.mapper.MappingException;
import com.mineza.endpoint.llm_proxy.utils.JsonTool;

/**
 * OpenAI: "tool_choice": auto/required/none or specifying a tool (string only)
 *
 * Bedrock: supports similar behaviors
 *   "auto" -> "toolChoice": {"auto": {}}
 *   "required" -> "toolChoice": {"any": {}}
 *   tool name -> "toolChoice": {"tool": {"name": "tool_name"}}
 *   "none" -> not supported, throws
 */
public class ToolChoiceMapper {

    private ToolChoiceMapper() {}

    /**
     * A null choice gives a null config. "none" throws. Any other value that is not exactly "auto"
     * or "required" is treated as a tool name, case-sensitively. For example, "Auto" is sent as
     * {"tool":{"name":"Auto"}}.
     */
    public static ObjectNode mapToToolConfig(String toolChoice) {
        if (toolChoice == null) {
            return null;
        }
        ObjectNode toolConfig = JsonTool.OBJECT_MAPPER.createObjectNode();

        // Appropriate mapping between OpenAI tool choice and Bedrock tool config
        switch (toolChoice) {
            case "auto" -> toolConfig.putObject("auto");
            case "required" -> toolConfig.putObject("any");
            case "none" -> throw new MappingException.RequestMappingException("Unsupported tool choice: none", "toolChoice");
            default -> {
                // If toolChoice is a specific tool name
                toolConfig.putObject("tool").put("name", toolChoice);
            }
        }
        return toolConfig;
    }
}
