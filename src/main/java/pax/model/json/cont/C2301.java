package pax.model.json.cont;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * 列表请求(cmd 2301)的cont;仓库中无读取其字段的调用方
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class C2301 {
}
