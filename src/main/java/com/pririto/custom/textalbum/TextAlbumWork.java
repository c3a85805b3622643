package com.pririto.custom.textalbum;

public class TextAlbumWork  {
}
