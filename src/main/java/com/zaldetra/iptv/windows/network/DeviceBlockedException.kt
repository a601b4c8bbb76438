package com.zaldetra.iptv.windows.network

class DeviceBlockedException : Exception("Dispozitiv blocat de administrator")
