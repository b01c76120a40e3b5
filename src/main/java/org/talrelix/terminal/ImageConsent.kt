/*
 * The user's answer on showing an image: true allows it, false or null (not yet asked) hold it back.
 */
package org.talrelix.terminal

class ImageConsent(@Volatile var decision: Boolean? = null)
