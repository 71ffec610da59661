package com.jalrivan.app.signal
