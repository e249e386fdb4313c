package com.zenvifen.app

/**
 * 隐私政策：标题、正文（assets/privacy_policy.txt）与返回。
 */
class PrivacyPolicyActivity : UserAgreementActivity(
    R.layout.activity_privacy_policy,
    R.string.privacy_policy_title,
    "privacy_policy.txt",
)
