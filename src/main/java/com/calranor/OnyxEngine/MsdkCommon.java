/*
 * An empty class with no fields, methods or behavior of its own.
 */
package com.calranor.OnyxEngine;

public class MsdkCommon {
}
