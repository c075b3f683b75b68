package de.ixdara.schwertundmagieonpebblecompanionapp

private const val PORT = 8888

private const val TAG = "SuM"
