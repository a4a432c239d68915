/*
 * A bare enum with no fields or behaviour; only its two constants matter.
 */
package com.lordezo.almoulik;

/** How remote tracks are played: streamed, or downloaded first. */
enum PlayerType {
    STREAM, DOWNLOAD
}
