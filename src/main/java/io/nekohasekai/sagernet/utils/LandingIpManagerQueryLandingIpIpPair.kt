package io.nekohasekai.sagernet.utils

/** 获取原始出口 IP */
internal suspend fun queryLandingIpIpPair(ua: String, myGen: Long): LandingIpPair? =
    LandingIpManager.fetchRawEgressIp(ua, myGen)
