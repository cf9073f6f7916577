package com.obtetra.glimpse.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.Forward
import androidx.compose.material.icons.automirrored.rounded.Label
import androidx.compose.material.icons.automirrored.rounded.Reply
import androidx.compose.material.icons.automirrored.rounded.ReplyAll
import androidx.compose.material.icons.rounded.Archive
import androidx.compose.material.icons.rounded.AttachFile
import androidx.compose.material.icons.rounded.Block
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Drafts
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Menu
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material.icons.rounded.Report
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.SearchOff
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.StarBorder
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.Inbox
import androidx.compose.material.icons.rounded.InsertDriveFile
import androidx.compose.material.icons.rounded.MarkEmailRead
import androidx.compose.material.icons.rounded.MarkEmailUnread
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff

/** The app's icons, one name each. */
object GI {
    val accountCircle = Icons.Rounded.AccountCircle
    val check = Icons.Rounded.Check
    val close = Icons.Rounded.Close
    val cloudOff = Icons.Rounded.CloudOff
    val errorOutline = Icons.Rounded.ErrorOutline
    val expandLess = Icons.Rounded.ExpandLess
    val expandMore = Icons.Rounded.ExpandMore
    val inbox = Icons.Rounded.Inbox
    val insertDriveFile = Icons.Rounded.InsertDriveFile
    val markEmailRead = Icons.Rounded.MarkEmailRead
    val markEmailUnread = Icons.Rounded.MarkEmailUnread
    val lock = Icons.Rounded.Lock
    val more = Icons.Rounded.MoreVert
    val send = Icons.AutoMirrored.Rounded.Send
    val visibility = Icons.Rounded.Visibility
    val visibilityOff = Icons.Rounded.VisibilityOff
    val archive = Icons.Rounded.Archive
    val attachFile = Icons.Rounded.AttachFile
    val back = Icons.AutoMirrored.Rounded.ArrowBack
    val block = Icons.Rounded.Block
    val delete = Icons.Rounded.Delete
    val drafts = Icons.Rounded.Drafts
    val edit = Icons.Rounded.Edit
    val forward = Icons.AutoMirrored.Rounded.Forward
    val label = Icons.AutoMirrored.Rounded.Label
    val menu = Icons.Rounded.Menu
    val personAdd = Icons.Rounded.PersonAdd
    val reply = Icons.AutoMirrored.Rounded.Reply
    val replyAll = Icons.AutoMirrored.Rounded.ReplyAll
    val report = Icons.Rounded.Report
    val search = Icons.Rounded.Search
    val searchOff = Icons.Rounded.SearchOff
    val settings = Icons.Rounded.Settings
    val star = Icons.Rounded.Star
    val starBorder = Icons.Rounded.StarBorder
}
