// Stand-in for a Facebook Graph response: carries nothing.
package com.facebook;

public class GraphResponse {
}
