package uts.sdk.modules.geekseekLocalWebProxy
