/*
 * Enumerates the two upload targets the app can choose between.
 */
package com.belsatia.voicedial;

enum UploadService {
	UPLOAD_SENSORY,
	UPLOAD_AWS
}
