/*
 * STAND-IN for libzksensorcore, the sensor core library that ZKFVCap loads before libzkfvcap.
 * The app calls nothing in it: the stand-in sensor lives in zkfvcap.c.
 */
