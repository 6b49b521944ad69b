package com.prirenor.starlinktracker
