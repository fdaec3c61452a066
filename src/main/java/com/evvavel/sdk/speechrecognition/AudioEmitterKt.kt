package com.evvavel.sdk.speechrecognition
