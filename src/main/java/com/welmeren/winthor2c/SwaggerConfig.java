/*
 * Declares an empty class with no members or configuration.
 */
package com.welmeren.winthor2c;

public class SwaggerConfig {
}
