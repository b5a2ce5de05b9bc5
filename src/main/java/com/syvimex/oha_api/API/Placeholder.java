/*
 * Empty class serving as the type of ItemRecord.source.
 */
package com.syvimex.oha_api.API;

public class Placeholder {
}
