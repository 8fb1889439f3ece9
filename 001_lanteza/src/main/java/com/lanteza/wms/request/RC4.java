package com.lanteza.wms.request;

public class RC4 implements IRTMPEncrypt
{
}
