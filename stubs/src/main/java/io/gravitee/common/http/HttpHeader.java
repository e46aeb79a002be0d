// Stand-in for the gateway host's API: a configured header, name and value.
package io.gravitee.common.http;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class HttpHeader {

    private String name;
    private String value;
}
