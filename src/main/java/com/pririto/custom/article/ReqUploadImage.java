package com.pririto.custom.article;

public class ReqUploadImage  {
}
