/*
 * Declares the single operation that updates stored user information from an MqSessionInfo session
 * record.
 */
package kd.bos.smc.user.service;

import kd.bos.login.mq.onlineUser.MqSessionInfo;

/**
 * 用户服务
 */
public interface IUserService {

    void updateUserInfo(MqSessionInfo sessionInfo);
}
