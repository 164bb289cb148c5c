package net.lanvivel.baseconverter
