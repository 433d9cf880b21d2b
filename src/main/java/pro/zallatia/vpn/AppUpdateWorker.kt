package pro.zallatia.vpn
