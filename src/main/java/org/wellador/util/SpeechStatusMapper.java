/*
 * Package-private mapping from one FloorState value to another FloorState.
 */
package org.wellador.util;

interface SpeechStatusMapper
{
	FloorState mapSpeechStatus(FloorState status);
}
