package de.syrero.rain.core.util;
